package com.hjq.permissions;

import android.app.Fragment;

/**
 * Stand-in for XXPermissions' PermissionFragment (not on the registry): a plain android.app.Fragment.
 */
public class PermissionFragment extends Fragment {
}
