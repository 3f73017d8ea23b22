package com.elnevia.apiinstance;

/**
 * The same thing as AssetStore, under the name ResourceApiInstance takes.
 */
public interface AssetSource extends AssetStore {
}
