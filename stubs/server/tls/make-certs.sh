#!/bin/sh
# Test certificates made for the management server's stand-in (not for any real server):
# a test CA, the stand-in's server pair (here) and the player's client pair (src/main/assets).
set -e
cd "$(dirname "$0")"
A=../../../src/main/assets
mkdir -p $A
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 7300 -subj "/CN=stand-in test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=localhost"
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\n' > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAserial ca.srl -CAcreateserial -out server.crt -days 7300 -extfile server.ext
openssl req -newkey rsa:2048 -nodes -keyout $A/shine_client.pem -out client.csr -subj "/CN=shine stand-in client"
printf 'extendedKeyUsage=clientAuth\n' > client.ext
openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAserial ca.srl -out $A/shine_client.crt -days 7300 -extfile client.ext
cp ca.crt $A/ca.crt
rm -f server.csr client.csr server.ext client.ext ca.srl ca.key
