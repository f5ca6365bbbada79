// Stand-in for the planning engine: kind of an error or warning.
package com.nokia.eptengine.eptresponse;

public enum EptErrorWarnType {
	/** The message is an i18n key or a plain text. */
	i18n
}
