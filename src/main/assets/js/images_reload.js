// Injected into the article page once it has loaded: images that could not load while network images were held
// back are asked for again, and a tap on an image opens it in the app's image viewer (ArticleFragment.openImageViewer).
(function () {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        var image = images[i];
        if (image.complete && image.naturalWidth === 0) {
            var src = image.src;
            image.src = '';
            image.src = src;
        }
        image.onclick = function (event) {
            event.preventDefault();
            palabre.openImageViewer(this.src, this.alt || '');
            return false;
        };
    }
})();
