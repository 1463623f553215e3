// Text measured once per font is not measured again: engines that draw text into pictures measure the same strings each frame.
(function () {
  var C = window.CanvasRenderingContext2D;
  if (!C) return;
  var measure = C.prototype.measureText, cache = new Map();
  C.prototype.measureText = function (text) {
    var key = this.font + "\u0000" + text, hit = cache.get(key);
    if (!hit) { hit = measure.call(this, text); if (cache.size > 4096) cache.clear(); cache.set(key, hit); }
    return hit;
  };
})();
