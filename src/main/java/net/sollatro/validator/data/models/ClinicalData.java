/*
 * Concrete subtype holding the inherited study and metadata reference fields, adding none.
 */
package net.sollatro.validator.data.models;

public final class ClinicalData
  extends DatasetJsonData
{
}
