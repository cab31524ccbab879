// Paper API stand-in.
package org.bukkit.block;

public interface BlockState { }
