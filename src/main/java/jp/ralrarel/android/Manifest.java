package jp.ralrarel.android;

public final class Manifest {
	  public static final class permission {
	    public static final String C2D_MESSAGE="jp.ralrarel.android.permission.C2D_MESSAGE";
	  }

}
