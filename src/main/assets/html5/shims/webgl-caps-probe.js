// Writes the WebGL renderer and its limits to the console once, for the session's log.
(function () {
  try {
    var gl = document.createElement("canvas").getContext("webgl2") || document.createElement("canvas").getContext("webgl");
    if (!gl) return console.info("webgl: none");
    console.info("webgl: " + gl.getParameter(gl.VERSION) + ", " + gl.getParameter(gl.RENDERER) + ", max texture " + gl.getParameter(gl.MAX_TEXTURE_SIZE));
  } catch (e) { console.warn("webgl probe: " + e); }
})();
