// A click on a multi-view vessel picture shows its next view, "-aN.png" becoming "-a(N+1).png"
// and wrapping after the last. It listens on the document, so markers added later work too.
(function () {
    // The number of views that the model preview renderer draws.
    var VIEW_COUNT = 4;
    var VIEW = /-a(\d+)\.png$/;

    document.addEventListener("click", function (event) {
        var image = event.target;
        if (!(image instanceof HTMLImageElement)) {
            return;
        }
        var marker = image.closest(".sable-vessel-preview");
        if (!marker || marker.classList.contains("sable-vessel-preview-single")) {
            return;
        }
        var source = image.getAttribute("src");
        var view = VIEW.exec(source);
        if (view) {
            image.setAttribute("src", source.replace(VIEW, "-a" + (Number(view[1]) + 1) % VIEW_COUNT + ".png"));
        }
    }, true);
})();
