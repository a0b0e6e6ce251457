/*
 * Subclasses Thread without adding members, so it keeps Thread's default behavior.
 */
package com.peldara.iw.service;

public class CommandService extends Thread {
}
