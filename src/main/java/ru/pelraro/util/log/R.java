package ru.pelraro.util.log;

public final class R {
    public static final class styleable {
        public static final int SlideStackView_closedSlideVisibilityOffset = 0x00000000;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 0x00000001;
        public static final int SlideStackView_shadow = 0x00000002;
        public static final int SlideStackView_shadowRight = 0x00000003;
        public static final int SlideStackView_rightOverScrollInFling = 0x00000004;
        public static final int SlideStackView_leftOverScrollInFling = 0x00000005;
        public static final int SlideStackView_lastSlideTransition = 0x00000006;
        public static final int SlideStackView_drawShadowForLastSlide = 0x00000007;
        public static final int SlideStackView_drawShadowForFirstSlide = 0x00000008;
        public static final int SlideStackView_touchExtension = 0x00000009;
        public static final int[] SlideStackView = {
            0x7f0101b4, 0x7f0101b5, 0x7f0101b6, 0x7f0101b7,
            0x7f0101b8, 0x7f0101b9, 0x7f0101ba, 0x7f0101bb,
            0x7f0101bc, 0x7f0101bd
        };
    }

    public static final class id {
        public static final int slide_stack_view_info=0x7f0e0061;
    }

    public static final class attr {
        public static final int closedSlideVisibilityOffset = 0x7f0101b4;
        public static final int multipleClosedSlideVisibilityOffset = 0x7f0101b5;
        public static final int shadow = 0x7f0101b6;
        public static final int shadowRight = 0x7f0101b7;
        public static final int rightOverScrollInFling = 0x7f0101b8;
        public static final int leftOverScrollInFling = 0x7f0101b9;
        public static final int lastSlideTransition = 0x7f0101ba;
        public static final int drawShadowForLastSlide = 0x7f0101bb;
        public static final int drawShadowForFirstSlide = 0x7f0101bc;
        public static final int touchExtension = 0x7f0101bd;
    }
}
