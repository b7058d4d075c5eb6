package com.caldetor.platform;

/**
 * Base of the class that a module jar's "ApplicationModule" manifest entry names.
 */
public abstract class Module
{
}
