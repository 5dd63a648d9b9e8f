// Injected when a page has finished loading. It forwards the page's touch events to the viewer
// through the _dps_viewer_bridge interface, so the viewer can decide whether the page or the reader
// owns a gesture. The viewer replaces VALUE_FROM_JAVA__IS_API_15 with true or false.
//
// Each event is reported as jsEvent(type, roomX, roomY, moveX, moveY, consumed):
//  - roomX, roomY: how far the touched element, or an ancestor up to the page itself, can still
//    scroll against the finger's movement, in CSS pixels;
//  - moveX, moveY: how far the finger has moved since touchstart (absolute values);
//  - consumed: a page handler prevented the event's default action.
(function (isApi15) {
    var bridge = window._dps_viewer_bridge;
    if (!bridge || window._dpsEventBridgeInstalled) {
        return;
    }
    window._dpsEventBridgeInstalled = true;

    var startX = 0;
    var startY = 0;

    function scrollRoom(node, moveX, moveY) {
        var room = { x: 0, y: 0 };
        var root = document.scrollingElement || document.documentElement;
        for (var el = node; el && el.nodeType === 1; el = el.parentNode) {
            var maxX = el.scrollWidth - el.clientWidth;
            var maxY = el.scrollHeight - el.clientHeight;
            if (el !== root) {
                var style = window.getComputedStyle(el);
                if (!/auto|scroll/.test(style.overflowX)) {
                    maxX = 0;
                }
                if (!/auto|scroll/.test(style.overflowY)) {
                    maxY = 0;
                }
            }
            // A finger moving right or down scrolls the content back towards its start.
            var x = moveX > 0 ? el.scrollLeft : maxX - el.scrollLeft;
            var y = moveY > 0 ? el.scrollTop : maxY - el.scrollTop;
            room.x = Math.max(room.x, x);
            room.y = Math.max(room.y, y);
        }
        return room;
    }

    function describe(event) {
        var touch = (event.changedTouches && event.changedTouches[0]) || (event.touches && event.touches[0]);
        var moveX = touch ? touch.clientX - startX : 0;
        var moveY = touch ? touch.clientY - startY : 0;
        var room = scrollRoom(event.target, moveX, moveY);
        return {
            roomX: Math.round(room.x),
            roomY: Math.round(room.y),
            moveX: Math.round(Math.abs(moveX)),
            moveY: Math.round(Math.abs(moveY))
        };
    }

    function report(type, event) {
        var d = describe(event);
        var consumed = event._dpsConsumed === true || (event.defaultPrevented && !event._dpsByBridge);
        bridge.jsEvent(type, d.roomX, d.roomY, d.moveX, d.moveY, consumed);
    }

    function listen(type) {
        window.addEventListener(type, function (event) {
            if (type === 'touchstart' && event.touches && event.touches[0]) {
                startX = event.touches[0].clientX;
                startY = event.touches[0].clientY;
            }
            // The old web view scrolls on its own unless told not to, so it asks the viewer first.
            if (isApi15 && type === 'touchmove') {
                var d = describe(event);
                if (!bridge.api15CanScroll(d.roomX, d.roomY, d.moveX, d.moveY)) {
                    event.preventDefault();
                    event._dpsConsumed = false;
                    event._dpsByBridge = true;
                }
            }
            // Reported once the page's own handlers have run.
            setTimeout(function () {
                report(type, event);
            }, 0);
        }, { capture: true, passive: !isApi15 });
    }

    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(listen);
})(VALUE_FROM_JAVA__IS_API_15);
