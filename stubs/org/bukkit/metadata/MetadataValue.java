// Paper API stand-in.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
}
