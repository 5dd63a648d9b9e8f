// Injected when a page has finished loading. Defines _dpsWalkDomElements(root, visit), which calls
// visit(element) for every element under root, going on into the documents of same-origin frames.
(function () {
    window._dpsWalkDomElements = function (root, visit) {
        var stack = [root];
        while (stack.length > 0) {
            var node = stack.pop();
            if (node.nodeType === 1) {
                visit(node);
                if (node.tagName === 'IFRAME' || node.tagName === 'FRAME') {
                    var frameDocument = null;
                    try {
                        frameDocument = node.contentDocument;
                    } catch (e) {
                        frameDocument = null;
                    }
                    if (frameDocument) {
                        stack.push(frameDocument);
                    }
                }
            }
            for (var child = node.lastChild; child; child = child.previousSibling) {
                if (child.nodeType === 1) {
                    stack.push(child);
                }
            }
        }
    };
})();
