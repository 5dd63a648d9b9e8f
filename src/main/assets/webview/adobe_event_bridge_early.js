// Injected when a page starts loading, before the page's own scripts run. It notes on each event
// that a page handler asked to prevent its default action, so the touch bridge can report the event
// as consumed even where the browser ignores the request (passive listeners, moves that are
// already scrolling).
(function () {
    if (window._dpsPreventDefaultMarked) {
        return;
    }
    window._dpsPreventDefaultMarked = true;

    var preventDefault = Event.prototype.preventDefault;
    Event.prototype.preventDefault = function () {
        this._dpsConsumed = true;
        return preventDefault.apply(this, arguments);
    };
})();
