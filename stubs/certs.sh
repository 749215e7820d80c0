# Makes, under the folder given ($1), what lets runs reach the widget server stand-in by its own name:
# a self-signed certificate for widget-server.example, a PKCS12 trust store holding it, and a hosts file.
set -e
mkdir -p "$1" && cd "$1"
[ -f trust.p12 ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout key.pem -out cert.pem -subj /CN=widget-server.example \
  -addext subjectAltName=DNS:widget-server.example 2>/dev/null
keytool -importcert -noprompt -alias stub -file cert.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 widget-server.example\n127.0.0.1 localhost\n' > hosts
