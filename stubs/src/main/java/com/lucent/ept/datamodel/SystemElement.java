// Stand-in for the planning engine: a system of a design.
package com.lucent.ept.datamodel;

public class SystemElement extends EptEntity {
}
