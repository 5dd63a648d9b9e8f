package issf.issfnews.android;

public final class R {
    public static final class styleable {
        /** Horizontal spacing between the grid's columns.
         */
        public static final int CoverGridView_android_horizontalSpacing=0;
        /**
        * Vertical spacing between the grid's rows.
        */
        public static final int CoverGridView_android_verticalSpacing=1;
        public static final int[] CoverGridView = {
            0x01010114, 0x01010115
        };
        /** 
        * Font used for the text.
        */
        public static final int CoverTextView_font=0;
        /**
        * Default text color.
        */
        public static final int CoverTextView_defaultColor=1;
        /**
        * Highlight text color.
        */
        public static final int CoverTextView_highlightColor=2;
        /**
        * Dark text color.
        */
        public static final int CoverTextView_darkColor=3;
        public static final int[] CoverTextView = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int[] CoverView = {
            0x7f010001
        };
        /** Style used for progress bars in the theme.
         */
        public static final int AppTheme_progressBarStyle=0;
        public static final int[] AppTheme = {
            0x7f010000
        };
        /** Defines the maximum value the progress can take.
         * <p>May be an integer value, such as "<code>100</code>".
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int ProgressBar_max=0;
        /** Defines the default progress value, between 0 and max.
         * <p>May be an integer value, such as "<code>100</code>".
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int ProgressBar_progress=1;
        /** Defines the secondary progress value, between 0 and max.
         * <p>May be an integer value, such as "<code>100</code>".
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int ProgressBar_secondaryProgress=2;
        /** Allows to enable the indeterminate mode. In this mode the
     progress bar plays an infinite looping animation.
         * <p>
         * May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int ProgressBar_indeterminate=3;
        /** Allows to enable the indeterminate mode. This is used from
     themes that apply for the indeterminate mode the same animation for
     all the progress bars (ie.: rotation).
     Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>" or to a theme
     attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
         * <p>May be a reference to another resource, in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         * theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int ProgressBar_indeterminateOnly=4;
        /** Drawable used for the indeterminate mode.
     Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>" or to a theme
     attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
         * <p>May be a reference to another resource, in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         * theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int ProgressBar_indeterminateDrawable=5;
        /** Drawable used for the progress mode.
     Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>" or to a theme
     attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
         * <p>May be a reference to another resource, in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         * theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int ProgressBar_progressDrawable=6;
        /** Defines the duration in milliseconds of the indeterminate mode animation cycle.
     Must be an integer value in the form "<code>[+][-]<i>integer</i></code>".
         * <p>May be an integer value, such as "<code>100</code>".
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int ProgressBar_indeterminateDuration=7;
        /** Defines how the indeterminate mode should behave when the current
         * indeterminate mode animation cycle has ended.
     If set to restart, after each animation cycle, the animation
     restarts. If set to cycle, every odd animation cycle plays in
     reverse as with repeatMode. If set to alternate, every odd
     animation cycle plays in reverse like with cycle and also
     the current progress state is maintained. This is the default.
         * <p>Must be one of the following constant values.</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <thead>
         * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
         * </thead>
         * <tr><td><code>restart</code></td><td>1</td><td></td></tr>
         * <tr><td><code>cycle</code></td><td>2</td><td></td></tr>
         * <tr><td><code>alternate</code></td><td>3</td><td></td></tr>
         * </table>
         */
        public static final int ProgressBar_indeterminateBehavior=8;
        /**
        * Defines the minimum width.
        */
        public static final int ProgressBar_minWidth=9;
        /**
        * Defines the maximum width.
        */
        public static final int ProgressBar_maxWidth=10;
        /**
        * Defines the minimum height.
        */
        public static final int ProgressBar_minHeight=11;
        /**
        * Defines the maximum height.
        */
        public static final int ProgressBar_maxHeight=12;
        /** Defines the animation interpolator.
     Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>" or to a theme
     attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
         * <p>May be a reference to another resource, in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or
         * theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int ProgressBar_interpolator=13;
        /** Indicates that the assets on which the drawables for this progress bar
     depends on their RTL properties should not be mirrored to create a
     drawable for RTL. This is true by default. If it is false, the assets
     used by this drawable will automatically be mirrored whenever the
     layout direction is RTL.
         * <p>
         * May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int ProgressBar_mirrorForRtl=14;
        public static final int[] ProgressBar = {
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012, 0x7f010013, 0x7f010014
        };
    }
}
