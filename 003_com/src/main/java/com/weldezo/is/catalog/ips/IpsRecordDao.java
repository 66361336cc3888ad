package com.weldezo.is.catalog.ips;

import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.util.ObjectTypeEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The records of the image production system (IPS), which the lookup service offers in place of a
 * substitute when a request asks for IPS lookups.
 */
public interface IpsRecordDao {

  /**
   * Stand-in for a program that joins no image production system: it holds no records.
   */
  IpsRecordDao NO_IPS = new IpsRecordDao() {
    @Override
    @Nullable
    public CatalogRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum type) {
      return null;
    }
  };

  /**
   * The IPS record of path, null when there is none.
   */
  @Nullable
  CatalogRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum type);
}
