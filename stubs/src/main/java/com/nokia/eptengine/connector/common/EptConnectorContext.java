// Stand-in for the planning engine: the connection context of a released design.
package com.nokia.eptengine.connector.common;

public record EptConnectorContext(long designId) {
}
