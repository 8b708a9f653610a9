-- Start a server first: python3 -m http.server 8000 --bind 127.0.0.1
local net = require "plugin.tpnnetworking"
local url = "http://127.0.0.1:8000/"

local function listener(event)
    if event.phase == "ended" then
        print("ended", event.url, event.status, event.isError, event.responseHeaders["content-type"], event.response)
    else
        print("progress", event.bytesTransferred, event.bytesEstimated)
    end
end

net.request(url, "GET", listener, {progress = "download"})
net.request(url, "POST", listener, {headers = {["Content-Type"] = "text/plain"}, body = "hello"})
net.request(url, "GET", listener, {response = {filename = "/tmp/index.html"}})
net.cancel(net.request(url, "GET", listener))

local indicator = require "plugin.tpnactivityindicator"
indicator.setActivityIndicator(true)
indicator.setActivityIndicator(false)
