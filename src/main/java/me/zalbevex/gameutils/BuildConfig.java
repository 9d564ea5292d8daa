package me.zalbevex.gameutils;

public final class BuildConfig
{
}
