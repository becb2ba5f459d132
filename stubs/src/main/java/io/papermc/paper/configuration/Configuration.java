/* Stand-in marker for Paper's configuration class: its presence tells the plug-in it runs on Paper. */
package io.papermc.paper.configuration;

/** Marker: the server is Paper. */
public final class Configuration {
  private Configuration() {}
}
