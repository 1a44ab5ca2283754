package com.google.android.clockwork.numbersync;

/**
 * An object that exposes its resource URL.
 */
public interface IHasResourceUrl {
  String getResourceUrl();
}
