// Stand-in for the planning engine: an entity of a design.
package com.lucent.ept.datamodel;

public class EptEntity {
}
