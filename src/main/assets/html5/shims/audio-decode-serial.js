// decodeAudioData calls run one after another, which the WebView's decoder keeps up with.
(function () {
  var B = window.BaseAudioContext || window.AudioContext;
  if (!B) return;
  var decode = B.prototype.decodeAudioData, queue = Promise.resolve();
  B.prototype.decodeAudioData = function (data, ok, fail) {
    var ctx = this;
    var next = queue.then(function () { return decode.call(ctx, data); });
    queue = next.catch(function () {});
    if (ok || fail) next.then(ok, fail);
    return next;
  };
})();
