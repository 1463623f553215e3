// A controller's buttons reach the page once, as the gamepad: the key events the WebView makes of them are dropped.
(function () {
  var echoes = { GamepadA: 1, GamepadB: 1, GamepadX: 1, GamepadY: 1, Unidentified: 1 };
  function drop(e) { if (!e.__jalmetraSynth && (echoes[e.code] || e.keyCode === 0)) e.stopImmediatePropagation(); }
  window.addEventListener("keydown", drop, true);
  window.addEventListener("keyup", drop, true);
})();
