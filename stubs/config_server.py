# Stand-in for the Mitanor config server: GET /media/<code> answers stubs/<code>.json, or 404;
# other paths serve the files of stubs/.
import http.server, os, sys

class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        code = path.removeprefix("/media/")
        return super().translate_path("/" + code + ".json" if code != path else path)

os.chdir(os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
