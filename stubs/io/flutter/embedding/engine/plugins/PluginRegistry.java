package io.flutter.embedding.engine.plugins;

/** Stand-in for Flutter's plugin registry: the engine's plugins. */
public interface PluginRegistry {
    /** Adds a plugin to the engine, which attaches it. */
    void add(FlutterPlugin plugin);
}
