-- Configuration of Debian's prosody, the XMPP server the app's chat logs in to (XmppClient, Smack
-- 4.0 with SecurityMode.disabled): plain auth without TLS, one VirtualHost equal to the app's XMPP
-- host setting (strangemoment.xmppHost, 127.0.0.1 in runs and tests). One shared server on port
-- 5222 for this machine, started by tools/start-services.sh; the replacement API server creates
-- the accounts (prosodyctl --config <this file> register <userId> 127.0.0.1 <deviceId>).
run_as_root = true
data_path = "/tmp/strangemoment-prosody"
pidfile = "/tmp/strangemoment-prosody/prosody.pid"
log = { info = "/tmp/strangemoment-prosody/prosody.log" }
certificates = "/tmp/strangemoment-prosody"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
modules_disabled = { "s2s" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "127.0.0.1"
