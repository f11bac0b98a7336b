/*
 * An event type, with no members of its own, that extends AppletEvent.
 */
package org.calvovo.upload;

class UploadStartEvent extends AppletEvent {
}
