package kd.bos.entity;

/**
 * Stand-in of the platform's query entity type: an entity built in code (not read from metadata),
 * holding the properties registered on it.
 */
public class QueryEntityType extends MainEntityType {
}
