// Stands in for the Paper API: the materials the plug-in and the stand-in server's examples use.
package org.bukkit;

public enum Material { BUNDLE, DIAMOND, DIRT, STONE }
