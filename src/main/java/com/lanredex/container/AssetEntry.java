/*
 * Holds a name and a byte count with no checks, so a null name or negative size is kept as given.
 */
package com.lanredex.container;

/** One entry of a json_info listing: an asset's path below its folder and the bytes to copy. */
public final class AssetEntry {
    public final String name;
    public final long size;

    public AssetEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
