/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves here.
 * Only the members that this app calls.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    void hasPermission(List<String> granted, boolean all);

    void noPermission(List<String> denied, boolean never);
}
