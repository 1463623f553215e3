// Audio contexts ask for playback latency, which a phone keeps without crackling.
(function () {
  var A = window.AudioContext;
  if (!A) return;
  window.AudioContext = function (options) { return new A(Object.assign({ latencyHint: "playback" }, options)); };
  window.AudioContext.prototype = A.prototype;
})();
