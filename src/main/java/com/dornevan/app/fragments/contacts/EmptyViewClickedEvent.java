/*
 * Event with no payload, posted on the bus when the empty friends-list view is tapped.
 */
package com.dornevan.app.fragments.contacts;

public class EmptyViewClickedEvent {
}
