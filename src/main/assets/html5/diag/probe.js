// The WebView's capabilities, for a debug run's record (Html5ProbeWebView hands them to Html5DebugRun.onProbe).
(function () {
  var gl = document.createElement("canvas").getContext("webgl");
  __gnDiagBridge.report(JSON.stringify({
    userAgent: navigator.userAgent, webgl: !!gl, webgl2: !!document.createElement("canvas").getContext("webgl2"),
    renderer: gl ? gl.getParameter(gl.RENDERER) : null, maxTextureSize: gl ? gl.getParameter(gl.MAX_TEXTURE_SIZE) : 0,
    webAssembly: typeof WebAssembly === "object", sharedArrayBuffer: typeof SharedArrayBuffer === "function",
    offscreenCanvas: typeof OffscreenCanvas === "function", hardwareConcurrency: navigator.hardwareConcurrency || 0
  }));
})();
