package me.zalbevex.solitaire;

public final class BuildConfig {}
