package me.zalbevex.googleclientservices;

public final class BuildConfig {
}
