package com.weldezo.is.catalog.service.publish;

/**
 * What a publish call does with each item. The FORCE_ actions first clear the stored last-modified
 * time, so the item is written whatever its own time; TOUCH marks a record changed without changing
 * it.
 */
public enum PublishingAction {
  CREATE,
  UPDATE,
  DELETE,
  TOUCH,
  FORCE_CREATE,
  FORCE_UPDATE,
  FORCE_DELETE
}
