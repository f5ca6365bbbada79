// Stand-in for the planning engine: the synchronous actions it performs.
package com.nokia.eptengine.enums;

public enum EptActionType {
	powerCommissioningAction, gmplsCommissioningAction, powerOffsetCommissioningAction
}
