/*
 * Keeps one enabled flag per WindowLocation plus a center location, and narrows those flags to the
 * slots that should keep drawing. Callers start from all-disabled, from the initial values or from
 * a copy of another instance, then set or derive a center. They then consume a vertical slice or
 * unconsume around a slice, which clears flags outside a valid index range and writes the
 * surviving index span into a two-element output array. The slice methods switch on the center, so
 * it must be set first: a null center throws NullPointerException and an unsupported one throws
 * IllegalStateException.
 */
package issf.issfnews.android.folioview.controller;

public class WindowSize {
    private WindowLocation _centerLocation;
    /**
     * Indexed by enum ordinal, so its length always matches the number of locations.
     */
    private final boolean _locations[] = new boolean[WindowLocation.values().length];

    public WindowSize() {
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation center) {
        _centerLocation = center;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    /**
     * True as soon as any slot is enabled; an all-false array, as after construction, gives false.
     */
    public boolean containsEnabledWindowLocation() {
        boolean hasEnabledWindow = false;
        for (final boolean location : _locations) {
            if (location) {
                hasEnabledWindow = true;
                break;
            }
        }
        return hasEnabledWindow;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_RIGHT.ordinal()] ||
                _locations[WindowLocation.FAR_RIGHT.ordinal()]);
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_LEFT.ordinal()] ||
                _locations[WindowLocation.FAR_LEFT.ordinal()]);
    }

    public void copyEnabledWindowLocations(WindowSize rhsSize) {
        for (WindowLocation location : WindowLocation.values()) {
            // Copies the flags only; the center location is left unchanged.
            _locations[location.ordinal()] = rhsSize.get(location);
        }

    }

    public void copyEnabledRightWindowLocations(WindowSize rhsSize) {
        // Cleared first so the loop can pick the first enabled right slot in enum order as the new
        // center: NEAR_RIGHT when it is enabled, otherwise FAR_RIGHT. If neither is enabled the
        // center stays null and the slice methods will throw.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT: {
                    final boolean wasEnabled = rhsSize.get(location);
                    if (wasEnabled && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = wasEnabled;
                    break;
                }
                default: {
                    _locations[location.ordinal()] = false;
                    break;
                }
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize rhsSize) {
        // Mirrors the right-side copy: NEAR_LEFT wins over FAR_LEFT, and with neither enabled the
        // center stays null.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT: {
                    final boolean wasEnabled = rhsSize.get(location);
                    if (wasEnabled && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = wasEnabled;
                    break;
                }
                default: {
                    _locations[location.ordinal()] = false;
                    break;
                }
            }
        }
    }

    /**
     * For a side center every flag except the center's own is cleared, and the center keeps
     * whatever value it had. For IN_VIEW the column of IN_VIEW, up and down slots is set enabled
     * whether or not they were before, and the side slots are cleared.
     */
    public void consumeVerticalSlice() {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                final int centerLocationIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i != centerLocationIndex) {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW: {
                for (int i = 0; i < _locations.length; ++i) {
                    final WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP: {
                            _locations[i] = true;
                            break;
                        }
                        default: {
                            _locations[i] = false;
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
            }
        }
    }

    /**
     * Output must hold at least two ints and receives the lowest and highest kept index. With a
     * side center only that slot's flag is read: enabled gives centerIndex for both ends, disabled
     * gives -1 for both, and all other flags are cleared.
     */
    public void unconsumeAroundVerticalSlice(int[] output, int centerIndex, int minValidIndex, int maxValidIndex) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                final int verticalLocationIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i == verticalLocationIndex) {
                        // We care only for where the center of the vertical slice is to determine if
                        // any other location should keep drawing or not
                        if (_locations[i]) {
                            output[0] = centerIndex;
                            output[1] = centerIndex;
                        } else {
                            output[0] = -1;
                            output[1] = -1;
                        }
                        continue;
                    }
                    _locations[i] = false;
                }
                break;
            }
            case IN_VIEW: {
                output[0] = centerIndex;
                output[1] = centerIndex;
                for (int i = 0; i < _locations.length; ++i) {
                    if (_locations[i]) {
                        final WindowLocation location = WindowLocation.values()[i];
                        switch (location) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP: {
                                // Each enabled vertical slot sits at centerIndex plus its distance
                                // and is kept only between minValidIndex and maxValidIndex. With
                                // all vertical slots enabled, centerIndex 5, min 0 and max 6,
                                // FAR_DOWN at 7 is cleared while FAR_UP at 3, NEAR_UP at 4 and
                                // NEAR_DOWN at 6 stay, giving output 3 and 6.
                                final int locationVIndex = centerIndex + location.getDistanceFromInView();
                                _locations[i] = _locations[i] && (locationVIndex >= minValidIndex && locationVIndex <= maxValidIndex);
                                if (_locations[i]) {
                                    // Output starts at centerIndex, so one index can only extend
                                    // one end of the span, which is why the else-if is enough.
                                    if (locationVIndex < output[0]) {
                                        output[0] = locationVIndex;
                                    } else if (locationVIndex > output[1]) {
                                        output[1] = locationVIndex;
                                    }
                                }
                                break;
                            }
                            default: {
                                _locations[i] = false;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
            }
        }
    }

    /**
     * Places each enabled horizontal slot relative to the center, so the index offset is the
     * difference of the two distances; enabled up and down slots are always cleared.
     */
    public void unconsumeAroundHorizontalSlice(int[] output, int centerIndex, int minValidIndex, int maxValidIndex) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW: {
                output[0] = centerIndex;
                output[1] = centerIndex;
                for (int i = 0; i < _locations.length; ++i) {
                    if (_locations[i]) {
                        final WindowLocation location = WindowLocation.values()[i];
                        switch (location) {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW: {
                                // For a NEAR_RIGHT center at index 4, IN_VIEW lands on 3,
                                // FAR_RIGHT on 5, NEAR_LEFT on 2 and FAR_LEFT on 1; any that fall
                                // outside the valid range are cleared.
                                final int locationHIndex = centerIndex +
                                        (location.getDistanceFromInView() -
                                                _centerLocation.getDistanceFromInView());
                                _locations[i] = _locations[i] && (locationHIndex >= minValidIndex && locationHIndex <= maxValidIndex);
                                if (_locations[i]) {
                                    if (locationHIndex < output[0]) {
                                        output[0] = locationHIndex;
                                    } else if (locationHIndex > output[1]) {
                                        output[1] = locationHIndex;
                                    }
                                }
                                break;
                            }
                            default: {
                                _locations[i] = false;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
            }
        }
    }

    /**
     * Slots enabled in rhsWindowSize are cleared here; slots it leaves disabled keep their current
     * value, and the center is untouched.
     */
    public void disableFrom(WindowSize rhsWindowSize) {
        // lhs_enabled = lhs_enabled && !rhs_enabled
        for (WindowLocation location : WindowLocation.values()) {
            if (rhsWindowSize.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }
}
