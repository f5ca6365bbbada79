// Stand-in for the planning engine: outcome of an engine call.
package com.nokia.eptengine.enums;

public enum EptResponseType {
	Pass, Error
}
