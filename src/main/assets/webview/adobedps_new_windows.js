// Injected when a page has finished loading, after adobedps_walk_dom_elements.js. Pages the web
// content opens in a new window (window.open, links aimed at _blank) go to the viewer's
// openInNewWindow(url) through the _dps_viewer_bridge interface instead.
(function () {
    var bridge = window._dps_viewer_bridge;
    if (!bridge) {
        return;
    }

    function absoluteUrl(doc, url) {
        var a = doc.createElement('a');
        a.href = url;
        return a.href;
    }

    function install(win) {
        if (!win || win._dpsNewWindowsInstalled) {
            return;
        }
        win._dpsNewWindowsInstalled = true;

        win.open = function (url) {
            if (url) {
                bridge.openInNewWindow(absoluteUrl(win.document, String(url)));
            }
            return null;
        };

        win.document.addEventListener('click', function (event) {
            if (event.defaultPrevented) {
                return;
            }
            for (var el = event.target; el && el.nodeType === 1; el = el.parentNode) {
                if ((el.tagName === 'A' || el.tagName === 'AREA') && el.href) {
                    if (el.target === '_blank') {
                        event.preventDefault();
                        bridge.openInNewWindow(el.href);
                    }
                    return;
                }
            }
        }, false);
    }

    install(window);
    if (window._dpsWalkDomElements) {
        window._dpsWalkDomElements(document, function (element) {
            if (element.tagName === 'IFRAME' || element.tagName === 'FRAME') {
                try {
                    install(element.contentWindow);
                } catch (e) {
                    // A frame from another origin keeps its own behaviour.
                }
            }
        });
    }
})();
