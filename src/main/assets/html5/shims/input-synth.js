// Input the host synthesises from a controller: keys dispatched as keyboard events, pads kept for the gamepad shim.
(function (j) {
  j.pads = [null, null, null, null];
  j.input = {
    key: function (type, key, code, keyCode) {
      var e = new KeyboardEvent(type, { key: key, code: code, keyCode: keyCode, which: keyCode, bubbles: true, cancelable: true });
      e.__jalmetraSynth = true;
      (document.activeElement || document.body || document).dispatchEvent(e);
    },
    pad: function (index, buttons, axes) {
      j.pads[index] = { id: "Controller", index: index, connected: true, mapping: "standard", timestamp: performance.now(),
        axes: axes, buttons: buttons.map(function (v) { return { pressed: v > 0.5, touched: v > 0, value: v }; }) };
    },
  };
})(window.__jalmetra = window.__jalmetra || {});
