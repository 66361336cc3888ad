package com.weldezo.is.catalog.mongo

/**
 * Alias table that reads from `from` and passes each change to every table of `to` first, then to `from`.
 */
class ReplicatingAliasTable(from: AliasTable, to: List[AliasTable]) extends AliasTable {
  override def update(alias: String, target: String) {
    to.foreach(_.update(alias, target))
    from.update(alias, target)
  }

  override def remove(alias: String) {
    to.foreach(_.remove(alias))
    from.remove(alias)
  }

  override def get(alias: String): Option[String] = from.get(alias)

  override def getAliases(companyId: String): Iterable[String] = from.getAliases(companyId)
}
