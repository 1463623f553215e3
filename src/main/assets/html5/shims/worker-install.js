// Keeps the page's workers, so that leaving asks each to flush what it holds (__jalmetra.flushWorkers).
(function (j) {
  var W = window.Worker;
  if (!W) return;
  j.workers = [];
  window.Worker = function (url, options) { var w = new W(url, options); j.workers.push(w); return w; };
  window.Worker.prototype = W.prototype;
  j.flushWorkers = function () { j.workers.forEach(function (w) { w.postMessage({ type: "jalmetra-flush" }); }); };
})(window.__jalmetra = window.__jalmetra || {});
