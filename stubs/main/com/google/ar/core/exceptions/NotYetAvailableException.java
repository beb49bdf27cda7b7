// Stand-in for ARCore (com.google.ar.core), which drives the phone's camera and motion tracking:
// only the members that the plug-in calls.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
}
