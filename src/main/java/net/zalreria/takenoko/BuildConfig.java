package net.zalreria.takenoko;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
