// Keeps the page's audio contexts, so that they can be suspended and resumed with the session (__jalmetra.setAudio).
(function (j) {
  var A = window.AudioContext;
  if (!A) return;
  j.audio = [];
  window.AudioContext = function (options) { var c = new A(options); j.audio.push(c); return c; };
  window.AudioContext.prototype = A.prototype;
  j.setAudio = function (on) { j.audio.forEach(function (c) { on ? c.resume() : c.suspend(); }); };
})(window.__jalmetra = window.__jalmetra || {});
