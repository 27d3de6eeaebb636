/*
 * Holds one permission name constant, C2D_MESSAGE, for use in code.
 */
package jp.ixsavel;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.ixsavel.permission.C2D_MESSAGE";
  }
}
