/*
 * Describes each database kind: its file-name pattern, the asset its file is copied from, and
 * whether external storage is allowed.
 */
package com.garsavex.database;

import java.io.Serializable;

public enum DatabaseType implements Serializable {
  /**
   * String.format fills %s, so "" turns "core%s.sqlite" into "core.sqlite"; all four types share
   * one asset.
   */
  CORE("core%s.sqlite", "initial_guidedata.sqlite", false),
  GUIDES("guidedata%s.sqlite", "initial_guidedata.sqlite", true),
  FACILITIES("facilities%s.sqlite", "initial_guidedata.sqlite", true),
  PHRASEBOOK("phrasebook%s.sqlite", "initial_guidedata.sqlite", true);

  public final boolean allowExternalStorage;

  public String getFileNamePattern() {
    return fileName;
  }

  private String fileName;
  private String assetFileName;

  public String getAssetFileName() {
    return assetFileName;
  }

  DatabaseType(String fileName, String assetFileName, boolean allowExternalStorage) {
    this.allowExternalStorage = allowExternalStorage;
    this.fileName = fileName;
    this.assetFileName = assetFileName;
  }
}
