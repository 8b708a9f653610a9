local db = require "plugin.firebase_database"
local function show(label) return function(...) print(label, ...) end end

local valueWatch = db.addValueWatch({"players"}, function(ok, players)
    local p1 = players and players.p1
    print("value", ok, p1 and p1.name, p1 and p1.score)
end)
db.addChildWatch({"players"}, function(event, key, value, previous)
    print("child", event, key, type(value) == "table" and value.name .. " " .. value.score or value, previous)
end)
db.pushAndWriteValue({"log"}, "first entry", show("pushed"))
db.pushAndWriteValue({"log"}, "second entry", show("pushed"))
db.writeValue({"players", "p1"}, {name = "Ana", score = 3}, function(err)
    print("written", err)
    db.writeValue({"players", "p1", "score"}, 4, function(err)
        print("changed", err)
        db.removeWatch(valueWatch)
        db.writeValue({"players", "p1"}, nil, show("removed"))
    end)
end)
