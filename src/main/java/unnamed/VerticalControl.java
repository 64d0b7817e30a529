package unnamed;

/**
 * A control drawn and moved vertically beside the colour picker grid (the customizer's hue bar).
 * It is what ThemeCustomizer_ColorPickerGrid.setResizeListener accepts.
 */
public interface VerticalControl {
}
