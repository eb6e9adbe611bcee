/*
 * Stand-in for EasyPermissions' annotation (library not served for this app's support library):
 * marks a method that EasyPermissions.onRequestPermissionsResult runs once every permission asked
 * for under its request code is granted.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
