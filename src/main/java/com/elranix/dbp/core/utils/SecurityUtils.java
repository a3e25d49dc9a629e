/*
 * Checks whether an authentication holds at least one of the given role names, comparing each as a
 * SimpleGrantedAuthority against the granted authorities.
 */
package com.elranix.dbp.core.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SecurityUtils {

    public static boolean hasRole(Authentication auth, String... r) {
        boolean allowed = false;
        // Stops at the first match; with no roles passed the result is false.
        for (String role : r) {
            SimpleGrantedAuthority authority = new SimpleGrantedAuthority(role);
            if (auth.getAuthorities().contains(authority)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    public static String ROLE_ADMIN = "ADMIN";
    public static String ROLE_REQUESTER = "REQUESTER";
    public static String ROLE_APPROVER = "APPROVER";
}
