// Node's os, as a Windows desktop answers.
window.__jalmetra.modules.os = {
  platform: function () { return "win32"; }, type: function () { return "Windows_NT"; }, arch: function () { return "x64"; },
  homedir: function () { return "C:/Users/xuser"; }, tmpdir: function () { return "C:/Users/xuser/AppData/Local/Temp"; },
  hostname: function () { return "localhost"; }, EOL: "\r\n", cpus: function () { return [{}]; },
  totalmem: function () { return 8 * 1073741824; }, freemem: function () { return 4 * 1073741824; },
};
