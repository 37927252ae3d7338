// Stand-in for the Wasteland loader's ModuleContext, handed to boot methods.
package dev.wasteland.api;

public final class ModuleContext {}
