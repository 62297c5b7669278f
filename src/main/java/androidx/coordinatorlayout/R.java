package androidx.coordinatorlayout;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968734;

    public static int keylines = 2130968869;

    public static int layout_anchor = 2130968876;

    public static int layout_anchorGravity = 2130968877;

    public static int layout_behavior = 2130968878;

    public static int layout_dodgeInsetEdges = 2130968925;

    public static int layout_insetEdge = 2130968935;

    public static int layout_keyline = 2130968936;

    public static int statusBarBackground = 2130969121;

    private attr() {
    }
  }

  public static final class id {
    public static int bottom = 2131361886;

    public static int end = 2131361954;

    public static int left = 2131362050;

    public static int none = 2131362073;

    public static int right = 2131362102;

    public static int start = 2131362144;

    public static int top = 2131362183;

    private id() {
    }
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131820952;

    private style() {
    }
  }

  public static final class styleable {
    public static int CoordinatorLayout_keylines;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout = new int[] { 2130968869, 2130969121 };

    public static int CoordinatorLayout_Layout_android_layout_gravity;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130968876, 2130968877, 2130968878, 2130968925, 2130968935, 2130968936 };

    private styleable() {
    }
  }
}
